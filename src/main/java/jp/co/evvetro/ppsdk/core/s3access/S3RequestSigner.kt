/*
 * Builds the Authorization header value for an AWS Signature Version 4 request against the
 * endpoint URL. It first adds x-amz-date, Host and, when present, the session token to the
 * caller's header map, so they are part of what is signed. The caller must then send that same map
 * with the request.
 */
package jp.co.evvetro.ppsdk.core.s3access

import android.text.TextUtils
import java.net.URL
import java.util.Date

internal class S3RequestSigner(endpointUrl: URL) : AwsRequestBase(endpointUrl) {
    /**
     * AWS Signature Version 4 リクエストを構築する
     */
    internal fun buildAuthorizationHeader(headers: HashMap<String, String>,
                                          queryParameters: HashMap<String, String>,
                                          awsAccessKey: String, awsSecretKey: String,
                                          sessionToken: String): String {
        // One instant feeds both the timestamp and the date stamp, so the scope date always
        // matches x-amz-date.
        val date = Date()

        // 現在の時刻を日時スタンプとしてフォーマットする
        val dateTimeFormat = dateTimeFormat()
        val timeStamp = dateTimeFormat.format(date)
        headers.put("x-amz-date", timeStamp)

        // ホスト名を追加する
        var host = endpointUrl().host
        val port = endpointUrl().port
        // URL.getPort returns -1 when the URL names no port, and then Host is the bare host name.
        if (port > -1) {
            host = host + ":" + port.toString()
        }
        headers.put("Host", host)

        // Added before signedHeaders is computed, so the token header is covered by the signature.
        if (!TextUtils.isEmpty(sessionToken)) {
            headers.put("x-amz-security-token", sessionToken)
        }

        // 署名の対象となるヘッダーを抽出する
        val signedHeaders = AwsSigV4Utils.signedHeaders(headers)

        // 正規化済みヘッダーを取得する
        val canonicalHeaders = AwsSigV4Utils.canonicalHeaders(headers)

        // 正規化済みクエリーパラメータを取得する
        val canonicalQueryString = AwsSigV4Utils.canonicalQueryString(queryParameters)

        // 正規化済みリクエストを作成する
        val hashedCanonicalRequest = AwsSigV4Utils.hashedCanonicalRequest(
                endpointUrl(), httpMethod(), canonicalQueryString, signedHeaders, canonicalHeaders)

        // 日付スタンプとしてフォーマットする
        val dateFormat = dateFormat()
        val dateStamp = dateFormat.format(date)


        val scopeBuilder = StringBuilder()
                .append(dateStamp)
                .append("/")
                .append(regionName())
                .append("/")
                .append(serviceName())
                .append("/")
                .append("aws4_request")
        // The scope has the form dateStamp/region/service/aws4_request and appears both in the
        // string to sign and in the Credential field.
        val scope = scopeBuilder.toString()

        // 文字列を署名対象の文字列に変換する
        val toSign = AwsSigV4Utils.stringToSign(timeStamp, scope, hashedCanonicalRequest)

        // 署名を計算する
        val signature = AwsSigV4Utils.hmacSha256(toSign,
                AwsSigV4Utils.hmacSha256("aws4_request",
                        AwsSigV4Utils.hmacSha256(serviceName(),
                                AwsSigV4Utils.hmacSha256(regionName(),
                                        AwsSigV4Utils.hmacSha256(dateStamp, ("AWS4" + awsSecretKey).toByteArray(Charsets.UTF_8))))))

        // The signing key above is derived by chained HMAC-SHA256 over the date stamp, region,
        // service and aws4_request, starting from AWS4 plus the secret key.
        val credential = "Credential=" + awsAccessKey + "/" + scope
        val signedHeader = "SignedHeaders=" + signedHeaders
        val signatureStr = "Signature=" + AwsSigV4Utils.toHexString(signature)

        return "AWS4-HMAC-SHA256 $credential, $signedHeader, $signatureStr"
    }
}

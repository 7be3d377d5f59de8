/*
 * Runs a subclass's run() at most twice and returns its result on the first success. A failure is
 * retried only when the exception message contains one of the lockedErrorMessages strings. Any
 * other failure, or a second failure, yields null, so callers cannot tell a failed run from a run
 * that returned null.
 */
package jp.co.evvetro.ppsdk.core.logdb

abstract class RetryableDbOperation {
    private val lockedErrorMessages: Array<String> = arrayOf(
        "database is locked",
        "database table is locked",
        "attempt to write a readonly database",
        "database schema has changed"
    )
    private val corruptErrorMessages: Array<String> = arrayOf(
        "database disk image is malformed",
        "file is encrypted or is not a database"
    )
    protected abstract fun run(): Any?
    fun executeWithRetry(): Any? {
        // 1回目の実行に失敗した場合、1回再実行します
        for (i in 0..1) {
            try {
                return run()
            } catch (e: Exception) {
                var isRetryCheckPassed = false
                // 通常のエラー判定
                if (e.message != null) {
                    for (target in lockedErrorMessages) {
                        // The message was checked for null above, so this is a plain substring
                        // test; a message such as "error: database is locked" matches and allows
                        // the second attempt.
                        if (e.message?.contains(target) != false) {
                            isRetryCheckPassed = true
                        }
                    }
                    // データベース破損エラー判定
                    if (isRetryCheckPassed == false) {
                        for (target in corruptErrorMessages) {
                            if (e.message?.contains(target) != false) {
                                isRetryCheckPassed = false
                            }
                        }
                    }
                }
                // An exception with a null message never sets the flag, so it ends here with no
                // retry.
                if (isRetryCheckPassed == false) {
                    return null
                }
            }
        }
        // Reached only when both attempts threw retryable errors.
        return null
    }
}

/*
 * Builds a GPU color filter from one fragment shader and five lookup images. SHADER and the count
 * 5 are passed to ShaderFilter, and the init block fills m_BitmapTextures slots 0 to 4 with
 * drawables, in the same order as the sampler comments inside the shader. The shader sends each
 * source pixel through four stages: a two-input blend table, per-channel curves, a
 * position-dependent overlay map and a final color shift. It always writes alpha 1.0.
 */
package app.filter

import android.content.Context
import android.graphics.BitmapFactory
import com.dalvirio.surya.android.heartphotomaker.R

/**
 * Toasterフィルター
 */
class ToasterFilter(context: Context) : ShaderFilter(SHADER, 5) {

    /**
     * The shader sets each channel from inputImageTexture3, sampled at x = that channel of the
     * inputImageTexture2 pixel and y = the same channel of the source. Each channel is then
     * remapped through inputImageTexture4, with x = its value and a fixed y per channel (red
     * 0.16666, green 0.5, blue 0.833333). Next, 2.0 * textureCoordinate - 1.0 is dotted with
     * itself, giving the squared distance from the centre. For example, (0.75, 0.5) becomes (0.5,
     * 0.0) and gives 0.25, the centre gives 0, and a corner gives 2. That distance is x for
     * inputImageTexture5, and the channel value is y.
     */
    companion object {

        // シェーダーコード
        private const val SHADER =
                "precision lowp float;\n" +
                        " varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " uniform sampler2D inputImageTexture2; //toasterMetal\n" +
                        " uniform sampler2D inputImageTexture3; //toasterSoftlight\n" +
                        " uniform sampler2D inputImageTexture4; //toasterCurves\n" +
                        " uniform sampler2D inputImageTexture5; //toasterOverlayMapWarm\n" +
                        " uniform sampler2D inputImageTexture6; //toasterColorshift\n" +
                        " \n" +
                        " void main()\n" +
                        " {\n" +
                        "     lowp vec3 texel;\n" +
                        "     mediump vec2 lookup;\n" +
                        "     vec2 blue;\n" +
                        "     vec2 green;\n" +
                        "     vec2 red;\n" +
                        "     lowp vec4 tmpvar_1;\n" +
                        "     tmpvar_1 = texture2D (inputImageTexture, textureCoordinate);\n" +
                        "     texel = tmpvar_1.xyz;\n" +
                        "     lowp vec4 tmpvar_2;\n" +
                        "     tmpvar_2 = texture2D (inputImageTexture2, textureCoordinate);\n" +
                        "     lowp vec2 tmpvar_3;\n" +
                        "     tmpvar_3.x = tmpvar_2.x;\n" +
                        "     tmpvar_3.y = tmpvar_1.x;\n" +
                        "     texel.x = texture2D (inputImageTexture3, tmpvar_3).x;\n" +
                        "     lowp vec2 tmpvar_4;\n" +
                        "     tmpvar_4.x = tmpvar_2.y;\n" +
                        "     tmpvar_4.y = tmpvar_1.y;\n" +
                        "     texel.y = texture2D (inputImageTexture3, tmpvar_4).y;\n" +
                        "     lowp vec2 tmpvar_5;\n" +
                        "     tmpvar_5.x = tmpvar_2.z;\n" +
                        "     tmpvar_5.y = tmpvar_1.z;\n" +
                        "     texel.z = texture2D (inputImageTexture3, tmpvar_5).z;\n" +
                        "     red.x = texel.x;\n" +
                        "     red.y = 0.16666;\n" +
                        "     green.x = texel.y;\n" +
                        "     green.y = 0.5;\n" +
                        "     blue.x = texel.z;\n" +
                        "     blue.y = 0.833333;\n" +
                        "     texel.x = texture2D (inputImageTexture4, red).x;\n" +
                        "     texel.y = texture2D (inputImageTexture4, green).y;\n" +
                        "     texel.z = texture2D (inputImageTexture4, blue).z;\n" +
                        "     mediump vec2 tmpvar_6;\n" +
                        "     tmpvar_6 = ((2.0 * textureCoordinate) - 1.0);\n" +
                        "     mediump vec2 tmpvar_7;\n" +
                        "     tmpvar_7.x = dot (tmpvar_6, tmpvar_6);\n" +
                        "     tmpvar_7.y = texel.x;\n" +
                        "     lookup = tmpvar_7;\n" +
                        "     texel.x = texture2D (inputImageTexture5, tmpvar_7).x;\n" +
                        "     lookup.y = texel.y;\n" +
                        "     texel.y = texture2D (inputImageTexture5, lookup).y;\n" +
                        "     lookup.y = texel.z;\n" +
                        "     texel.z = texture2D (inputImageTexture5, lookup).z;\n" +
                        "     red.x = texel.x;\n" +
                        "     green.x = texel.y;\n" +
                        "     blue.x = texel.z;\n" +
                        "     texel.x = texture2D (inputImageTexture6, red).x;\n" +
                        "     texel.y = texture2D (inputImageTexture6, green).y;\n" +
                        "     texel.z = texture2D (inputImageTexture6, blue).z;\n" +
                        "     lowp vec4 tmpvar_8;\n" +
                        "     tmpvar_8.w = 1.0;\n" +
                        "     tmpvar_8.xyz = texel;\n" +
                        "     gl_FragColor = tmpvar_8;\n" +
                        " }"
    }

    /**
     * This runs after the ShaderFilter constructor has already received SHADER and 5. The context
     * is used only here to reach resources and is not stored as a field.
     */
    init {
        // 入力テクスチャ (inputImageTexture2〜6)
        m_BitmapTextures[0] = BitmapFactory.decodeResource(context.resources, R.drawable.toaster_metal)            // ToasterMetal
        // The shader never samples slot 1 at textureCoordinate. Its coordinates come entirely from
        // pixel values, so it works as a table rather than an overlay.
        m_BitmapTextures[1] = BitmapFactory.decodeResource(context.resources, R.drawable.toaster_soft_light)       // ToasterSoftLight
        // The shader samples slot 2 only at three fixed y values, so only those rows affect the
        // output.
        m_BitmapTextures[2] = BitmapFactory.decodeResource(context.resources, R.drawable.toaster_curves)           // ToasterCurves
        // Slot 3 is what makes the tone depend on position: its x axis is the squared centre
        // distance, running from 0 in the middle to 2 in the corners.
        m_BitmapTextures[3] = BitmapFactory.decodeResource(context.resources, R.drawable.toaster_overlay_map_warm) // ToasterOverlayMapWarm
        // Slot 4 is read after the overlay step, using the same per-channel y values as slot 2.
        m_BitmapTextures[4] = BitmapFactory.decodeResource(context.resources, R.drawable.toaster_color_shift)      // ToasterColorShift
    }
}

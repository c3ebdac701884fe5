// Host stand-in (see README.md): Robolectric has no JPEG encoder behind YuvImage.compressToJpeg, so
// this shadow gives it one. It turns the NV21 image's pixels to RGB and writes them with javax.imageio.
package io.livekit.android.stub

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // A YUY2 image gives false here, while Android encodes it too.
        if (image.yuvFormat != ImageFormat.NV21) return false
        val data = image.yuvData
        val strides = image.strides
        val out = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (row in 0 until rectangle.height()) {
            for (col in 0 until rectangle.width()) {
                val x = rectangle.left + col
                val y = rectangle.top + row
                val luma = (data[y * strides[0] + x].toInt() and 0xff)
                val chroma = strides[0] * image.height + (y / 2) * strides[1] + (x / 2) * 2
                val v = (data[chroma].toInt() and 0xff) - 128
                val u = (data[chroma + 1].toInt() and 0xff) - 128
                val r = (luma + 1.402 * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344136 * u - 0.714136 * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772 * u).toInt().coerceIn(0, 255)
                out.setRGB(col, row, (r shl 16) or (g shl 8) or b)
            }
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        ImageIO.createImageOutputStream(stream).use { ios ->
            writer.output = ios
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                // An out-of-range quality is clamped here, where Android throws
                // IllegalArgumentException; a rectangle outside the image likewise goes unchecked.
                compressionQuality = quality.coerceIn(0, 100) / 100f
            }
            writer.write(null, IIOImage(out, null, null), param)
            writer.dispose()
        }
        return true
    }
}

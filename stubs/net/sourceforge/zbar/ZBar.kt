// Stand-in for ZBar's Java binding, whose native library is built for Android alone: the members
// that dm7's ZBarScannerView calls, decoding QR codes with ZXing.
package net.sourceforge.zbar

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** A Y800 frame, or NV21, whose first plane is Y800. */
class Image(private val width: Int, private val height: Int, format: String) {
    private lateinit var data: ByteArray
    private var crop = intArrayOf(0, 0, width, height)

    fun setData(data: ByteArray) {
        this.data = data
    }

    fun setCrop(x: Int, y: Int, w: Int, h: Int) {
        crop = intArrayOf(x, y, w, h)
    }

    internal fun luminance() = PlanarYUVLuminanceSource(data, width, height, crop[0], crop[1], crop[2], crop[3], false)
}

class Symbol(val data: String, val type: Int) {
    val dataBytes get() = data.toByteArray()
}

class SymbolSet(symbols: List<Symbol>) : Iterable<Symbol> by symbols

class ImageScanner {
    private var qrEnabled = true
    var results = SymbolSet(emptyList())
        private set

    /** Config 0 is ZBAR_CFG_ENABLE; symbology 0 stands for all, 64 for QR. */
    fun setConfig(symbology: Int, config: Int, value: Int) {
        // Only the QR enable flag takes effect here; ZBar itself honours every symbology and
        // setting.
        if (config == 0 && symbology in setOf(0, 64)) qrEnabled = value != 0
    }

    fun scanImage(image: Image): Int {
        val text = try {
            if (qrEnabled) QRCodeReader().decode(BinaryBitmap(HybridBinarizer(image.luminance()))).text else null
        } catch (e: ReaderException) {
            null
        }
        results = SymbolSet(listOfNotNull(text?.let { Symbol(it, 64) }))
        return results.count()
    }
}

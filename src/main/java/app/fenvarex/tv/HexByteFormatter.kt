/*
 * Formats a byte as two lowercase hex digits; -1 masks to 255, giving "ff".
 */
package app.fenvarex.tv

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence =
        "%02x".format(value.toInt() and 0xff)
}

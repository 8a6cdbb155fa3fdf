package com.taltevio.kryptonite.format

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * First byte of everything a chain writes.
 */
private const val MAGIC = 0x4B

/**
 * Version of the layout that follows [MAGIC].
 */
private const val VERSION = 1

/**
 * The header put before an algorithm's output: magic, version, then the algorithm's name and the
 * key's id, each as length-prefixed UTF-8.
 */
internal class Header(val algorithm: String, val keyId: String) {

    fun writeBefore(payload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).run {
            writeByte(MAGIC)
            writeByte(VERSION)
            writeUTF(algorithm)
            writeUTF(keyId)
            write(payload)
        }
        return out.toByteArray()
    }

    companion object {

        /**
         * Splits [bytes] into their header and the algorithm's output.
         *
         * @throws FormatUnsupportedException when the bytes do not start with a header
         */
        fun read(bytes: ByteArray): Pair<Header, ByteArray> {
            val input = ByteArrayInputStream(bytes)
            val data = DataInputStream(input)
            return try {
                if (data.read() != MAGIC || data.read() != VERSION) {
                    throw FormatUnsupportedException("Data has no supported header")
                }
                Header(data.readUTF(), data.readUTF()) to input.readBytes()
            } catch (exception: IOException) {
                throw FormatUnsupportedException("Data has a malformed header", exception)
            }
        }
    }
}

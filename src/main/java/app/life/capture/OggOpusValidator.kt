/*
 * Checks that a byte array is a single mono Ogg Opus stream and measures it. inspect walks the
 * pages in order, verifying each header, sequence number, serial and CRC. It rebuilds packets from
 * lacing values in a fixed scratch buffer and requires OpusHead, then OpusTags, before any audio
 * packet. Violations fail through require, and success returns the final granule minus pre-skip.
 */
package app.life.capture

object OggOpusValidator {
    fun inspect(bytes: ByteArray): OggInfo {
        require(bytes.size in 1..AudioPayload.MAX_CLIP_BYTES)
        val packet = ByteArray(16384)
        var offset = 0
        var serial: Long? = null
        var pageNumber = 0L
        var expected = 0L
        var packets = 0
        var packetLength = 0
        var carry = false
        var delay = -1
        var granule = -1L
        var end = false
        try {
            while (offset < bytes.size) {
                require(!end && pageNumber < 4096L && bytes.size - offset >= 27)
                require(matches(bytes, offset, "OggS") && u8(bytes, offset + 4) == 0)
                val header = u8(bytes, offset + 5)
                // Only the low three flag bits may be set; the first-page flag must appear on page
                // 0 alone, and the continued-packet flag must match whether the previous page
                // ended mid-packet.
                require((header and 0xf8) == 0 && (header and 0x02 != 0) == (pageNumber == 0L) && (header and 0x01 != 0) == carry)
                val observed = le(bytes, offset + 14, 4)
                serial = serial ?: observed
                require(serial == observed && le(bytes, offset + 18, 4) == pageNumber)
                val segments = u8(bytes, offset + 26)
                require(segments > 0 && offset + 27 + segments <= bytes.size)
                var payload = 0
                repeat(segments) { payload += u8(bytes, offset + 27 + it) }
                val length = 27 + segments + payload
                require(length <= bytes.size - offset && crc(bytes, offset, length) == le(bytes, offset + 22, 4))
                var cursor = offset + 27 + segments
                var pagePackets = 0
                for (index in 0 until segments) {
                    val part = u8(bytes, offset + 27 + index)
                    require(packetLength + part <= packet.size)
                    bytes.copyInto(packet, packetLength, cursor, cursor + part)
                    packetLength += part
                    // A lacing value of 255 means the packet goes on: a 300-byte packet is laced
                    // 255, 45, and one of exactly 255 bytes needs a trailing 0.
                    carry = part == 255
                    cursor += part
                    if (carry) continue
                    val current = packet.copyOf(packetLength)
                    try {
                        when (packets) {
                            0 -> {
                                require(current.size == 19 && matches(current, 0, "OpusHead"))
                                require(u8(current, 8) == 1 && u8(current, 9) == 1 && u8(current, 18) == 0)
                                // Pre-skip is the little-endian 16-bit value at bytes 10 and 11 of
                                // the head packet.
                                delay = le(current, 10, 2).toInt()
                            }
                            1 -> validateTags(current)
                            else -> require(current.isNotEmpty())
                        }
                    } finally {
                        // Scratch copies are zeroed after each check, whether it passes or throws.
                        current.fill(0)
                    }
                    packets++
                    pagePackets++
                    require(packets <= 4096)
                    packet.fill(0, 0, packetLength)
                    packetLength = 0
                }
                val pageGranule = le(bytes, offset + 6, 8)
                // A page that completes no packet must carry granule -1, meaning eight 0xff bytes,
                // because le over eight bytes can go negative.
                if (pagePackets == 0) require(pageGranule == -1L)
                else {
                    require(pageGranule >= expected && pageGranule <= delay + 1440000L)
                    // Pages that hold only header packets must carry granule 0.
                    require(packets > 2 || pageGranule == 0L)
                    expected = pageGranule
                }
                // Page 0 must hold exactly the complete head packet, with granule 0.
                require(pageNumber != 0L || packets == 1 && !carry && pageGranule == 0L)
                val last = header and 0x04 != 0
                if (last) {
                    require(!carry && pagePackets > 0 && packets > 2)
                    granule = pageGranule
                }
                end = last
                offset += length
                pageNumber++
            }
            // Example: pre-skip 312 and final granule 48312 give 48000 frames, which must lie
            // between 1 and 1440000.
            require(end && delay >= 0 && granule - delay in 1..1440000L)
            return OggInfo(granule - delay, delay)
        } finally {
            packet.fill(0)
        }
    }

    private fun validateTags(data: ByteArray) {
        require(data.size >= 16 && matches(data, 0, "OpusTags"))
        val vendor = le(data, 8, 4)
        // This bound keeps the comment count inside the packet: with 20 bytes and vendor 4, the
        // count sits at bytes 16 to 19.
        require(vendor <= data.size - 16L)
        // A Long cursor keeps sums of 32-bit lengths from overflowing.
        var cursor = 12L + vendor
        val comments = le(data, cursor.toInt(), 4)
        cursor += 4
        require(comments <= 1024L)
        repeat(comments.toInt()) {
            require(data.size - cursor >= 4)
            val length = le(data, cursor.toInt(), 4)
            cursor += 4
            require(length <= data.size - cursor)
            cursor += length
        }
    }

    private fun matches(data: ByteArray, offset: Int, text: String) =
        offset + text.length <= data.size && text.indices.all { u8(data, offset + it) == text[it].code }

    private fun u8(data: ByteArray, offset: Int) = data[offset].toInt() and 0xff
    /**
     * Reads size bytes little-endian, so bytes 0x01, 0x02 give 513.
     */
    private fun le(data: ByteArray, offset: Int, size: Int) = (0 until size).fold(0L) {
        value, index -> value or (u8(data, offset + index).toLong() shl index * 8)
    }
    // CRC-32 of an Ogg page, with the checksum field itself read as zero
    private fun crc(data: ByteArray, offset: Int, size: Int): Long {
        var value = 0
        for (index in 0 until size) {
            // Each byte enters the top eight bits, most significant bit first, from a zero start.
            value = value xor (((if (index in 22..25) 0 else u8(data, offset + index)) shl 24))
            repeat(8) { value = if (value < 0) value shl 1 xor 0x04c11db7 else value shl 1 }
        }
        // Masked to unsigned so it can equal the value read by le.
        return value.toLong() and 0xffffffffL
    }
}

package com.cymefen.alisocial

/**
 * Generated equals and hashCode compare the data array by reference.
 */
private data class GameSample(
    val data: ByteArray,
    val ptsUs: Long,
    val flags: Int
)

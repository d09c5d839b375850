package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * The server's answer to an upload request: where and how the original is sent. With a storage key
 * the transfer is tus on [uploadUrl]; a "multipart" transport sends each chunk to its own address.
 */
@Serializable
data class UploadGrant(
    val id: String,
    val state: String,
    val storageApiKey: String? = null,
    val uploadUrl: String,
    val transport: String,
    val bucket: String,
    val objectName: String,
    val chunkSize: Int,
)

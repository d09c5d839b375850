/*
 * Carries one checked snapshot of a space's media, processing, frame and upload counts, plus an
 * optional entitlement and recent items, serializable through kotlinx.serialization.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Only trash, backedUp, backupPending and entitlement have defaults, so decoding input may omit
 * them; every other field must be present.
 */
@Serializable
data class DashboardSummary(
    val spaceId: String,
    val checkedAt: String,
    val scope: String,
    val photos: Long,
    val videos: Long,
    val processing: Long,
    val failed: Long,
    val trash: Long? = null,
    val backedUp: Long? = null,
    val backupPending: Long? = null,
    val frames: Long,
    val onlineFrames: Long,
    val pausedFrames: Long,
    val pendingUploads: Long,
    val failedUploads: Long,
    val entitlement: Entitlement? = null,
    val recent: List<DashboardRecent>,
)

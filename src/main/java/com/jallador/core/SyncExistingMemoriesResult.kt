package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Resultado de sincronização de memórias pré-existentes.
 *
 * @property added quantidade de registros inseridos
 */
@Serializable
data class SyncExistingMemoriesResult(
    val added: Long
)

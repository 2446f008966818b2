/*
 * Succeeds only if the service is connected and its proof matches expected.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

suspend fun FunmegoActivity.checkProofMatches(
    expected: RunningConfigProof,
    previous: String,
) = actualServiceConnected() && runningConfigProof()?.matches(expected, previous) == true

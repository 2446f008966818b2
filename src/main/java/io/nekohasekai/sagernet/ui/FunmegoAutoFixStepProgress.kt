/*
 * Shows the running fix step as a one-based count, so i = 0 of 3 steps reads 第 1/3 步, then redraws
 * the panel.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.funmegoAutoFixStepProgress(i: Int, steps: List<Pair<String, suspend () -> Unit>>, step: Pair<String, suspend () -> Unit>) { simpleFixStep = "第 ${i + 1}/${steps.size} 步：${step.first}"; renderSimplePanel() }

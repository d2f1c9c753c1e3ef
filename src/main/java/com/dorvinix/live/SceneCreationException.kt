/*
 * Holds a creation failure code and builds the exception message from it. Codes not listed get the
 * generic message, and `code` remains available for callers to branch on.
 */
package com.dorvinix.live

class SceneCreationException(val code: String) : IllegalStateException(
  when (code) {
    "scene_creation_pending" -> "原创建编号仍待核对，不能再次创建或重发。"
    "scene_creation_confirmation_required" -> "请明确核对原场次编号后再清除本机跟踪。"
    "scene_creation_other_scope_pending" ->
      "其他连接仍有未核清的创建记录，已停止新创建；不会显示或迁移其内容。"
    "scene_creation_close_pending" ->
      "本机记录文件尚未完成关闭，请明确重试关闭后再核对。"
    "scene_creation_write_unconfirmed" ->
      "本机创建记录写入尚未确认；保留原编号，不能重发创建。"
    "scene_creation_cancelled" ->
      "本次创建意图已失效；已提交的本机事实仍保留。"
    else -> "本机创建记录无法核验，已停止创建；不会忽略或覆盖原记录。"
  }
)

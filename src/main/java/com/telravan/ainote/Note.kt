package com.telravan.ainote

/**
 * Data-class equality compares every field, timestamps included. createdAt and updatedAt read the
 * clock separately, so defaulted values can differ slightly.
 */
data class Note(
    val id: Long = 0,
    val title: String,
    val content: String = "",
    val category: String = "inbox",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isDone: Boolean = false,  // 标记事项已完成
    val color: String = "",       // 颜色标记
    val pinned: Boolean = false,    // 是否置顶
    val sortOrder: Int = 0,       // 排序顺序: 0=默认
    val deletedAt: Long = 0,     // 软删除时间戳(0=未删除)
    val tags: String = "",       // 标签
    val attachmentPath: String = "",  // 附件路径
    val noteColor: String = "",   // 笔记背景色
    val archived: Boolean = false, // 归档
    val status: String = "todo",   // 状态
    val audioPath: String = "",    // 语音录音文件路径
    val parentCategory: String = "", // 父分类
    val syncId: Int? = null,        // 服务器同步ID
    val encrypted: Boolean = false, // 是否已加密
)

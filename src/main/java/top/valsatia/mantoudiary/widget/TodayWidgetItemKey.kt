/*
 * Maps a list position to a Long item id by hashing the task id found there.
 */
package top.valsatia.mantoudiary.widget

import top.valsatia.mantoudiary.data.TaskEntity

internal class TodayWidgetItemKey(
    private val items: List<TaskEntity>
) : (Int) -> Long {
    override fun invoke(index: Int): Long = items[index].id.hashCode().toLong()
}

/*
 * Data for one settings list row: its kind, optional texts and image path, and an action id that
 * click handling switches on.
 */
package com.dalvirio.surya.android.heartphotomaker.gui.setting

class BaseRow {
    enum class RowType {
        Section, Button, Label, Switch;
    }

    var type: RowType
    var title: String? = null
    var bottomDetail: String? = null
    var rightDetail: String? = null
    var imagePath: String? = null
    /**
     * Stays -1 for rows built with the one-argument constructor, such as sections and labels.
     */
    var id = -1

    constructor(type: RowType) {
        this.type = type
    }

    constructor(type: RowType, id: Int) {
        this.type = type
        this.id = id
    }

    val isClickable: Boolean
        get() = when (type) {
            RowType.Button -> true
            RowType.Section, RowType.Label, RowType.Switch -> false
            else -> throw IllegalStateException("unknown rowType")
        }
}

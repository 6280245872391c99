package me.showmax.tv.ui

import me.showmax.tv.data.Emby
import me.showmax.tv.data.Session

/** Dependencies handed down in one object. */
class AppDeps(
    val session: Session,
    val emby: Emby,
    val ar: Boolean,
)

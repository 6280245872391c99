package me.showmax.tv.data

const val ROW_PREVIEW = 10

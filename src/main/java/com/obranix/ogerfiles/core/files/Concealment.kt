package com.obranix.ogerfiles.core.files

import com.obranix.ogerfiles.core.network.HubFile

/** Whether this file is publicly listed. */
fun HubFile.publiclyListed(): Boolean = isPubliclyListed

package com.telteno.fspms.api.reporting

/**
* Default id of a configuration that has not been assigned one yet
*/
const val NON_INITIALIZED_ID = -1L

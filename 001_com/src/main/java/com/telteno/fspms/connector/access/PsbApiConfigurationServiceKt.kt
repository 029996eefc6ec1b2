/*
 * Names for the API access properties file, its keys, and the secure storage entry that keeps the
 * same values.
 */
@file:JvmName("PsbApiConfigurationServiceKt")

package com.telteno.fspms.connector.access

const val CONFIG_FILE_NAME = "api-access.properties"

const val SECURE_STORAGE_CONFIGURATION_NAME = "psb.api.access"
const val SECURE_STORAGE_PARAMETER_URL = "apiUrl"
const val SECURE_STORAGE_PARAMETER_KEY = "apiKey"

const val CONFIG_PARAMETER_URL = "apiUrl"
const val CONFIG_PARAMETER_KEY = "apiKey"
const val CONFIG_PARAMETER_USER_NAME = "userName"
/**
 * Unlike the other file values, the password is used without trimming.
 */
const val CONFIG_PARAMETER_PASSWORD = "password"

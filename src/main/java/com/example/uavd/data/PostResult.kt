package com.example.uavd.data

/** Результат отправки запроса. */
enum class PostResult { OK, UNAUTHORIZED, FAILED }

/*
 * Converts a stored notification into a string-keyed map. The id and body each appear under two
 * keys, createdAt becomes an ISO-8601 UTC string, and isLocal is always true.
 */
package com.welmevio.botsync

import java.time.Instant

fun LocalNotificationEntity.toFlutterMap(): Map<String, Any?> =
    mapOf(
        "id" to id,
        "notificationId" to id,
        "title" to title,
        "message" to body,
        "body" to body,
        "type" to type,
        "senderRole" to senderRole,
        "createdAt" to Instant.ofEpochMilli(createdAt).toString(),
        "isRead" to isRead,
        "isLocal" to true,
    )

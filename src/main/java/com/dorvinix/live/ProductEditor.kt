package com.dorvinix.live

import org.json.JSONObject

/**
 * Missing or JSON-null knowledgeText is passed on as null, not as text.
 */
fun JSONObject.productKnowledge(): String = KnowledgePolicy.textForGeneration(
    if (has("knowledgeText") && !isNull("knowledgeText")) optString("knowledgeText") else null,
    optString("facts")
)

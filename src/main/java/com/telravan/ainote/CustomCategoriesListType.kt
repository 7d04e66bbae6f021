/*
 * Captures the generic type List<HashMap<String, String>> as a Gson TypeToken subclass, so the
 * type argument stays readable at runtime.
 */
package com.telravan.ainote

import com.google.gson.reflect.TypeToken

class CustomCategoriesListType : TypeToken<List<HashMap<String, String>>>()

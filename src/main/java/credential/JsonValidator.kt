/*
 * Checks whether a string parses as a JSON object. Empty input, JSON arrays and any parse
 * exception all yield false.
 */
package credential

import org.json.JSONObject

public abstract class JsonValidator {
    companion object {
        fun isValidJson(jsonString: String): Boolean {
            if (jsonString.isEmpty()) return false
            var result = false
            try {
                JSONObject(jsonString)
                result = true
            } catch (e: Exception) {
                // not valid JSON
            }
            return result
        }
    }
}

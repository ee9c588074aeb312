/*
 * Answers every request with an Access denied error and does nothing else.
 */
package org.tormevia.app.docs;

import org.tormevia.token.utils.Utils;

public class SettingsInfo extends DocsUtils {
    @Override
    public void run() {
        Utils.error("Access denied");
    }
}

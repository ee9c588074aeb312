package org.tormevia.app.docs;

public class Robots extends DocsUtils {
    @Override
    public void run() {
    }
}

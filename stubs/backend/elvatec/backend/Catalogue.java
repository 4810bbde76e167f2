/*
 * Part of the backend stand-in (see BackendServer).
 */
package elvatec.backend;

final class Catalogue {
    static void register() {
    }
}

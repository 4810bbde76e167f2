/*
 * Permission names for C2D messaging and Layer push, as string constants.
 */
package elvatec.jsonparsing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="elvatec.jsonparsing.permission.C2D_MESSAGE";
        public static final String LAYER_PUSH="elvatec.jsonparsing.permission.LAYER_PUSH";
    }
}

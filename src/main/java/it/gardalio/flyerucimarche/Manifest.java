/*
 * Holds the custom permission string this package uses for push message delivery.
 */
package it.gardalio.flyerucimarche;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.gardalio.flyerucimarche.permission.C2D_MESSAGE";
    }
}

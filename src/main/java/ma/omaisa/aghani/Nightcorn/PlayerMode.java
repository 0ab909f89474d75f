/*
 * Player modes; STREAM is the one constant declared.
 */
package ma.omaisa.aghani.Nightcorn;

enum PlayerMode {
    STREAM
}

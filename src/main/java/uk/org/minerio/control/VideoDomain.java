/*
 * Three named video domains; the enum carries no behaviour of its own.
 */
package uk.org.minerio.control;

public enum VideoDomain
{
    UNDEFINED,
    PRIMARY,
    SECONDARY
}

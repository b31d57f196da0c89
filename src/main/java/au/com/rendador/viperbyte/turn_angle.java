/*
 * Holds an angle and a direction, both floats, with no behaviour.
 */
package au.com.rendador.viperbyte;

class turn_angle
{
    float angle;
    float direction;
}

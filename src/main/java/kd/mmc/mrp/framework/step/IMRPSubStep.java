/*
 * A sub-step of an MRP step.
 */
package kd.mmc.mrp.framework.step;

public interface IMRPSubStep {
}

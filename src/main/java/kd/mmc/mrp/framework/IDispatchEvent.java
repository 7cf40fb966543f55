/*
 * A unit of saving work that the control node dispatches; returns the number of records handled.
 */
package kd.mmc.mrp.framework;

public interface IDispatchEvent {

	int dispatchEvent();
}

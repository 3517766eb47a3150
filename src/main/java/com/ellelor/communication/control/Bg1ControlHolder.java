/*
 * Holds one shared Bg1Control, created when this holder class is first initialized.
 */
package com.ellelor.communication.control;

final class Bg1ControlHolder
{
	static final Bg1Control instance = new Bg1Control();	
}

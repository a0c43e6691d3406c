/*
 * Engine id values; the tests send ENGINE_MATURE in a hello and get no answer.
 */
package com.cydazo.puzzlebox.addon;

final class EngineSettings
{
	public static final int    ENGINE_NORMAL    = 1;
	public static final int    ENGINE_MATURE    = 2;
}

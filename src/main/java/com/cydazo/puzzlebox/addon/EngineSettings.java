package com.cydazo.puzzlebox.addon;

final class EngineSettings
{
	public static final int    ENGINE_NORMAL    = 1; // the engine id that AddonHelper.getIntentToAddonBase sends
	public static final int    ENGINE_MATURE    = 2;
}

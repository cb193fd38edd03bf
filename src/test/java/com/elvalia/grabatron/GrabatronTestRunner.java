package com.elvalia.grabatron;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/*
 * Robolectric never loads "javax." classes in its Android sandbox, but the game's own
 * J2ME layer (javax.microedition.lcdui, .midlet) is Android code: MIDlet is the Activity.
 * This runner has the sandbox load javax.microedition.* too, so that those classes see
 * the sandbox's Android. The game keeps its state in statics, as a process does: each
 * test gets a sandbox of its own, so that each starts the program afresh.
 */
public class GrabatronTestRunner extends RobolectricTestRunner
{
	public GrabatronTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		// Copy Robolectric's configuration so every list stays as it is; only shouldAcquire below
		// differs.
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex)
		{
			@Override
			public boolean shouldAcquire(String name)
			{
				// Acquired classes are loaded by the sandbox's own loader, so lcdui and midlet
				// code links to the sandbox's Android.
				return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
			}

			@Override
			public boolean equals(Object o)
			{
				// No two configurations are ever equal, so no test reuses another's cached sandbox
				// and the game's statics start fresh.
				return this == o;
			}

			@Override
			public int hashCode()
			{
				return System.identityHashCode(this);
			}
		};
	}
}

// Stand-in for NeoForge's mod annotation; stubs.Game constructs the classes it marks.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** Marks the class constructed for the mod {@link #value()} on the sides in {@link #dist()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
	/** The modId, as in META-INF/neoforge.mods.toml. */
	String value();

	/** The sides the class is constructed on. */
	Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}

/*
 * Base for classes that apply settings to a camera2 CaptureRequest.Builder in configure, using the
 * ModuleHost fixed at construction.
 */
package app.printer.factory;

import android.hardware.camera2.CaptureRequest;

import core.ModuleHost;

public abstract class ModuleConfigurer<T> {
    protected final ModuleHost host;

    protected ModuleConfigurer(ModuleHost host) {
        this.host = host;
    }

    public abstract void configure(CaptureRequest.Builder builder);
}

/*
 * Sets up the Robolectric class loader for every test that uses this runner, and starts the
 * backend server before the first test runs.
 */
package com.alnolia;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.BackendServer;

/**
 * Robolectric runner that leaves org.apache.http to the served httpclient instead of the old
 * copy inside android-all. It starts the replacement backend (stubs/server) once per test JVM and
 * leaves the package server to the JVM's own class loader, so a test's calls to BackendServer's
 * static settings reach the running server.
 */
public class KankanTestRunner extends RobolectricTestRunner {

    static {
        // A static initializer runs once, when the JVM first loads this runner class.
        BackendServer.startOnce();
    }

    public KankanTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
        // Classes under these package prefixes are loaded by the parent class loader instead of
        // being instrumented. The trailing dots match whole package names only.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("server.")
                .build();
    }
}

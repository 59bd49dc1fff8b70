package net.rim.ide;

/**
 * This interface is the common API for IDE test classes.
 */
interface IDETest {
    public void setIDE( IDE ide );

    public void setUp();

    public void runTest() throws Throwable;

    public void tearDown();
}

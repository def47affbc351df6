// Stand-in of the platform that loads these plug-ins.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);
}

/*
 * One static resource archive of a patch: its name, the local path of the archive and the
 * directory it is unpacked into.
 */
package kd.bos.mc.selfupgrade.model.vo;

public class Webapp {

    private final String name;
    private final String url;
    private final String outputPath;

    public Webapp(String name, String url, String outputPath) {
        this.name = name;
        this.url = url;
        this.outputPath = outputPath;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getOutputPath() {
        return outputPath;
    }
}

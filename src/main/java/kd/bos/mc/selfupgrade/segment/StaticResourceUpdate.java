/*
 * The static resource stage: the patch profile's archives, unpacked into the static resource path.
 */
package kd.bos.mc.selfupgrade.segment;

import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.parser.ProfileParser;
import kd.bos.mc.selfupgrade.parser.ProfileParserFactory;

public abstract class StaticResourceUpdate extends SelfSegment {

    protected final ProfileParser parser = ProfileParserFactory.create();

    protected final SelfParamsHelper selfParams = SelfParamsHelper.getInstance();
}

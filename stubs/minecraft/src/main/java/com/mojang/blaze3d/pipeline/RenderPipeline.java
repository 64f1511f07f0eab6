// Stand-in for Blaze3D's RenderPipeline; the stand-in game draws nothing, so it only names one.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
}

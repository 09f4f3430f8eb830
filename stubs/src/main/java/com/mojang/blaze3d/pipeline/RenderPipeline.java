// Stand-in for Blaze3D's RenderPipeline: only a token handed to blit.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}

/*
 * Supplies Spine skeleton attachments whose regions may be spread over several texture atlases,
 * searching them in the order given to the constructor. Region and mesh attachments use the first
 * matching region and fail with a RuntimeException naming the path and the attachment when no
 * atlas has it. Bounding-box and path attachments need no region and are created directly.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.Skin;
import com.esotericsoftware.spine.attachments.AttachmentLoader;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;
import com.esotericsoftware.spine.attachments.PathAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;

public class MultiAtlasAttachmentLoader implements AttachmentLoader {
	/**
	 * Search order for regions; when two atlases hold the same name, the earlier one wins.
	 */
	private TextureAtlas[] atlas;

	public MultiAtlasAttachmentLoader(TextureAtlas... atlas) {
		if (atlas == null)
			throw new IllegalArgumentException("atlas cannot be null.");
		this.atlas = atlas;
	}

	/**
	 * Returns null when no atlas has the name, and each caller turns that into an error naming its
	 * attachment kind.
	 */
	private TextureAtlas.AtlasRegion findRegionInList(String regionName) {
		for (TextureAtlas part : this.atlas) {
			TextureAtlas.AtlasRegion region = part.findRegion(regionName);
			if (region != null)
				return region;
		}
		return null;
	}

	public RegionAttachment newRegionAttachment(Skin skin, String name, String path) {
		TextureAtlas.AtlasRegion region = findRegionInList(path);
		if (region == null)
			throw new RuntimeException("Region not found in atlas: " + path + " (region attachment: " + name + ")");
		RegionAttachment attachment = new RegionAttachment(name);
		attachment.setRegion(region);
		return attachment;
	}

	public MeshAttachment newMeshAttachment(Skin skin, String name, String path) {
		TextureAtlas.AtlasRegion region = findRegionInList(path);
		if (region == null)
			throw new RuntimeException("Region not found in atlas: " + path + " (mesh attachment: " + name + ")");
		MeshAttachment attachment = new MeshAttachment(name);
		attachment.setRegion(region);
		return attachment;
	}

	public BoundingBoxAttachment newBoundingBoxAttachment(Skin skin, String name) {
		return new BoundingBoxAttachment(name);
	}

	public PathAttachment newPathAttachment(Skin skin, String name) {
		return new PathAttachment(name);
	}
}

/*
 * Builds a GPUImage filter whose fragment shader and extra input images come from a Parse Filter
 * record. The constructor decodes up to five images into bitmaps. onInit, which runs with a GL
 * context, uploads each bitmap to a texture and looks up its sampler uniform. onDrawArraysPre
 * binds them before every draw, and onDestroy frees them. The lists share one index: entry i is
 * uniform inputImageTexture(i+2) on texture unit 3+i.
 */
package org.taltanor.taltanor_android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * GPUImage filter built from a Filter object: its "shader" is the fragment shader, and the images
 * inputImageTexture2 to inputImageTexture6 are bound as extra input textures under the uniforms of
 * the same names.
 */
public class PledgeFilter extends GPUImageFilter {
    /**
     * The first extra texture goes to texture unit 3, as in GPUImage's own multi-input filters.
     */
    private static final int FIRST_TEXTURE_UNIT = 3;

    private ArrayList<Bitmap> textures = new ArrayList<>();
    private int[] textureIds;
    private int[] textureUniforms;

    public PledgeFilter(ParseObject filterObject) {
        super(NO_FILTER_VERTEX_SHADER, filterObject.getString("shader"));
        // Textures are numbered 2 to 6 and end at the first missing one, as in
        // AppUtils.loadFilters, which has already fetched their data.
        for (int inputNumber = 2; inputNumber <= 6; inputNumber++) {
            ParseFile textureFile = filterObject.getParseFile("inputImageTexture" + inputNumber);
            if (textureFile == null) {
                break;
            }
            try {
                byte[] data = textureFile.getData();
                textures.add(BitmapFactory.decodeByteArray(data, 0, data.length));
            } catch (ParseException e) {
                Crashlytics.logException(e);
                // Stopping at a failed fetch keeps the index mapping intact; skipping one image
                // and carrying on would put image 4 under the uniform for image 3.
                break;
            }
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Both arrays are sized from the bitmaps decoded in the constructor, so an empty list
        // gives empty arrays and plain single-input drawing.
        textureIds = new int[textures.size()];
        textureUniforms = new int[textures.size()];
        for (int i = 0; i < textures.size(); i++) {
            // A shader that declares no such uniform gets location -1, and GL ignores uniform
            // calls made to that location.
            textureUniforms[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_TEXTURE_UNIT + i);
            textureIds[i] = OpenGlUtils.loadTexture(textures.get(i), OpenGlUtils.NO_TEXTURE, false);
        }
    }

    @Override
    protected void onDrawArraysPre() {
        for (int i = 0; i < textureIds.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_TEXTURE_UNIT + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            // The sampler takes the unit number, not the texture id. For example, i = 1 is
            // inputImageTexture3, bound on unit 4, so the uniform is set to 4.
            GLES20.glUniform1i(textureUniforms[i], FIRST_TEXTURE_UNIT + i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the texture ids created in onInit.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }
}

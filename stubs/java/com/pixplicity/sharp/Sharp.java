/*
 * Stand-in for Sharp (com.pixplicity.sharp), an SVG loader that no registry here serves. Parsing
 * and drawing are handed on to the served androidsvg library.
 */
package com.pixplicity.sharp;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Sharp {
    private final SVG svg;

    private Sharp(SVG svg) {
        this.svg = svg;
    }

    /**
     * Reads and parses the file at once; a file that is not SVG throws IllegalArgumentException.
     */
    public static Sharp loadFile(File file) throws FileNotFoundException {
        try (InputStream in = new FileInputStream(file)) {
            return new Sharp(SVG.getFromInputStream(in));
        } catch (SVGParseException e) {
            throw new IllegalArgumentException("Not an SVG file: " + file, e);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sharp itself parses here and throws SvgParseException on bad input; this stub parsed already
     * in loadFile.
     */
    public SharpPicture getSharpPicture() {
        return new SharpPicture(svg.renderToPicture());
    }
}

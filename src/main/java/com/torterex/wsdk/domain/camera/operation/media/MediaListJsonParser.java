/*
 * Parses the camera's JSON media listing into a list of media objects plus an SD card id,
 * streaming through it with android.util.JsonReader. parseStream walks the top-level object. It
 * takes "id" as the card id and, for each entry of the "media" array, records the "d" directory
 * and hands that entry's "fs" array to parseFiles. parseFiles fills the inherited shared builder
 * once per file object and appends whatever build() returns. Unknown keys are skipped at every
 * level, and an IOException ends parsing early while the items gathered so far are still returned.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.annotation.TargetApi;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class MediaListJsonParser<TCameraMedia> extends MediaListParserBase<TCameraMedia>
{

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    protected MediaResponse<TCameraMedia> parseStream(InputStream json, ICameraMediaFactory<TCameraMedia> factory)
    {
        ArrayList<TCameraMedia> mediaArrayList = new ArrayList<>();
        // Stays at this initial value when the listing has no "id" key.
        String sdCardId = "";

        JsonReader reader = null;
        try
        {
            // Closing this reader in the finally block also closes the InputStreamReader and,
            // through it, the caller's stream.
            reader = new JsonReader(new InputStreamReader(json));

            reader.beginObject();

            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("media".equals(name))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        reader.beginObject();

                        // Reset for each directory object and set only if "d" comes before "fs" in
                        // that object; otherwise parseFiles receives null as the directory.
                        String directory = null;
                        while (reader.hasNext())
                        {
                            name = reader.nextName();
                            if ("d".equals(name))
                            {
                                directory = reader.nextString();
                            }
                            else if ("fs".equals(name))
                            {
                                ArrayList<TCameraMedia> parsedFiles = parseFiles(reader, directory);

                                mediaArrayList.addAll(parsedFiles);
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                }
                else if ("id".equals(name))
                {
                    sdCardId = reader.nextString();
                }
                else
                {
                    // Skipping unknown values keeps the reader aligned, so the closing endObject
                    // still matches.
                    reader.skipValue();
                }
            }
            reader.endObject();

        }
        catch (IOException e)
        {
            // Read errors are only logged; the response is still built from the items read before
            // the error.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException ignored)
            {
            }
        }

        return new MediaResponse<>(sdCardId, mediaArrayList);
    }

    /**
     * Reads one "fs" array of file objects. A read error stops the loop, and the files finished so
     * far are returned.
     */
    @TargetApi(11)
    private ArrayList<TCameraMedia> parseFiles(JsonReader reader, String directory)
    {
        ArrayList<TCameraMedia> mediaArrayList = new ArrayList<>();

        try
        {
            reader.beginArray();
            while (reader.hasNext())
            {
                reader.beginObject();

                // Every file object reuses the inherited builder, so it is reset first.
                // setDirectory comes after reset() so the reset cannot discard it.
                builder.reset();
                builder.setDirectory(directory);

                while (reader.hasNext())
                {
                    String name = reader.nextName();
                    if ("n".equals(name))
                    {
                        String filename = reader.nextString();
                        // The type is first derived from the filename; a "t" key read later can
                        // replace it.
                        builder.setFilename(filename).setType(getFileType(filename));
                    }
                    else if ("t".equals(name))
                    {
                        // A key type of 0 leaves the current type in place, for example the one
                        // taken from "n". If "t" comes before "n", the filename-derived type
                        // replaces it, because both keys set the type.
                        int type = getKeyType(reader.nextString());
                        if (0 != type)
                        {
                            builder.setType(type);
                        }
                    }
                    else if ("g".equals(name))
                    {
                        builder.setGroupId(reader.nextInt());
                    }
                    else if ("b".equals(name))
                    {
                        builder.setFirstGroupNumber(reader.nextInt());
                    }
                    else if ("l".equals(name))
                    {
                        builder.setLastGroupNumber(reader.nextInt());
                    }
                    else if ("m".equals(name))
                    {
                        // Each number in the "m" array is added to the builder one at a time.
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                            builder.addMissingGroupNumber(reader.nextInt());
                        }
                        reader.endArray();
                    }
                    else if ("s".equals(name))
                    {
                        builder.setFileSize(reader.nextLong());
                    }
                    else if ("mod".equals(name))
                    {
                        // A "mod" value that nextLong cannot parse is consumed as a string
                        // instead. The file then gets no created value from this key, and parsing
                        // moves on to the next key.
                        try
                        {
                            builder.setCreated(reader.nextLong());
                        } catch (NumberFormatException e)
                        {
                            reader.nextString();
                        }
                    }
                    else if ("ls".equals(name))
                    {
                        // One value drives two fields: 0 gives setLrvExists(false) with size 0,
                        // while 2048 gives true with size 2048.
                        int fs_ls = reader.nextInt();
                        builder.setLrvExists(fs_ls > 0);
                        builder.setFileSizeLowRes(fs_ls);
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }

                reader.endObject();

                // build() returns a list that is appended whole, so one file object adds as many
                // items as that list holds.
                List<TCameraMedia> medias = builder.build();
                mediaArrayList.addAll(medias);
            }

            reader.endArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return mediaArrayList;
    }

}

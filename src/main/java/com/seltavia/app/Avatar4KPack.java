/*
 * Describes one downloadable avatar pack, reports its state as JSON, serves files from its install
 * directory, and installs or removes it through PackInstaller. Installation hands PackInstaller
 * the URL, hash, size and a validator that checks the extracted manifest and textures before the
 * pack counts as installed.
 */
package com.seltavia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Avatar4KPack {
    /**
     * The URL follows BASE_URL, and the hash and byte count are passed unchanged to PackInstaller.
     */
    public static final String ID="avatar-4k-v1",URL=AppConfig.BASE_URL+"/downloads/avatar4k/"+ID+".zip",SHA256="fb0f09a7c144aa154df96212b99e67a9956660c5f0a3994afd1d81a89c381ff5";
    public static final long BYTES=148360892L; private final Context c;
    public Avatar4KPack(Context ctx){c=ctx.getApplicationContext();}
    public File dir(){return new File(c.getFilesDir(),"avatar4k/"+ID);}
    /**
     * Installed only when both manifest.json and the .verified marker exist as files.
     */
    public boolean installed(){return new File(dir(),"manifest.json").isFile()&&new File(dir(),".verified").isFile();}
    public JSONObject status() throws Exception{return new JSONObject().put("installed",installed()).put("id",ID).put("bytes",BYTES).put("url",URL).put("resolution",4096);}
    /**
     * Rejects null, any "..", and leading "/". The canonical path must also start with the
     * directory plus a separator, so a sibling folder sharing the prefix fails. Every rejection is
     * a FileNotFoundException with no message.
     */
    public InputStream open(String relative) throws IOException{if(relative==null||relative.contains("..")||relative.startsWith("/"))throw new FileNotFoundException();File f=new File(dir(),relative);String base=dir().getCanonicalPath()+File.separator;if(!f.getCanonicalPath().startsWith(base)||!f.isFile())throw new FileNotFoundException();return new FileInputStream(f);}
    public JSONObject install() throws Exception{
        return install((label,current,total)->{});
    }

    public JSONObject install(PackInstaller.Progress progress) throws Exception{
        // The archive goes to the cache directory. The validator requires the manifest id to equal
        // ID, resolution 4096, exactly 13 themes, and for each theme an id matching [a-z0-9-]+
        // plus its four texture files; any mismatch throws IOException.
        PackInstaller.install(URL,SHA256,BYTES,new File(c.getCacheDir(),ID+".zip"),dir(),extracted->{
            JSONObject manifest=new JSONObject(new String(Files.readAllBytes(new File(extracted,"manifest.json").toPath()),StandardCharsets.UTF_8));
            if(!ID.equals(manifest.optString("id"))||manifest.optInt("resolution")!=4096)throw new IOException("Manifest incorrect.");
            JSONArray themes=manifest.getJSONArray("themes"); if(themes.length()!=13)throw new IOException("Costumes incomplets.");
            for(int i=0;i<themes.length();i++){String id=themes.getJSONObject(i).getString("id");if(!id.matches("[a-z0-9-]+"))throw new IOException("Costume invalide.");for(String n:new String[]{"basecolor.jpg","normal.jpg","roughness.jpg","metallic.jpg"})if(!new File(extracted,id+"/"+n).isFile())throw new IOException("Texture absente.");}
        },progress);
        return status();
    }
    /**
     * Deletion and the status read both happen while holding PackInstaller.LOCK.
     */
    public JSONObject remove() throws Exception{synchronized(PackInstaller.LOCK){PackInstaller.delete(dir());return status();}}
}

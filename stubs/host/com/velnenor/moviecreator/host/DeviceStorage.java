/*
 * Device stand-in, for the tests and the start only: the maker's framework has a hidden
 * StorageManager.getVolumePath(StorageType), which StorageUtil finds by reflection. Stock Android
 * and Robolectric have none, so this Java agent (named in surefire's argLine) adds that method to
 * Android's StorageManager as it is loaded. It answers from the volumes that StorageManager lists.
 */
package com.velnenor.moviecreator.host;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public class DeviceStorage {

    private static final String STORAGE_MANAGER = "android/os/storage/StorageManager";

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                return STORAGE_MANAGER.equals(name) ? withGetVolumePath(bytes) : null;
            }
        });
    }

    /** Adds: public String getVolumePath(StorageType type) { return DeviceStorage.getVolumePath(this, type); } */
    private static byte[] withGetVolumePath(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                MethodVisitor method = super.visitMethod(Opcodes.ACC_PUBLIC, "getVolumePath",
                        "(L" + STORAGE_MANAGER + "$StorageType;)Ljava/lang/String;", null, null);
                method.visitCode();
                method.visitVarInsn(Opcodes.ALOAD, 0);
                method.visitVarInsn(Opcodes.ALOAD, 1);
                method.visitMethodInsn(Opcodes.INVOKESTATIC,
                        DeviceStorage.class.getName().replace('.', '/'), "getVolumePath",
                        "(L" + STORAGE_MANAGER + ";Ljava/lang/Enum;)Ljava/lang/String;", false);
                method.visitInsn(Opcodes.ARETURN);
                method.visitMaxs(2, 2);
                method.visitEnd();
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }

    /**
     * The path of the first volume of the given type: a removable one is the SD card, the others
     * are internal. Null when there is none; this host has no USB storage.
     */
    public static String getVolumePath(StorageManager storageManager, Enum<?> type) {
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            String volumeType = volume.isRemovable() ? "EXTERNAL_CARD" : "INTERNAL";
            if (volumeType.equals(type.name())) {
                return volume.getPath();
            }
        }
        return null;
    }
}

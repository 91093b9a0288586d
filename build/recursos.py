#!/usr/bin/env python3
"""Prepara las AAR para la compilación: abre cada una, junta sus clases en target/aar-classes,
corrige lo que el aapt de Debian no lee (<id name=.../> y android:lStar), genera R con aapt y
escribe la configuración que Robolectric lee (com/android/tools/test_config.properties)."""
import glob, os, re, shutil, subprocess, sys, zipfile

destino, framework = sys.argv[1], sys.argv[2]
raiz = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
aars, clases = os.path.join(destino, 'aar'), os.path.join(destino, 'aar-classes')
listo = os.path.join(destino, 'aar', '.listo')

if not os.path.exists(listo):
    shutil.rmtree(aars, ignore_errors=True)
    shutil.rmtree(clases, ignore_errors=True)
    os.makedirs(clases)
    for archivo in sorted(glob.glob(os.path.join(destino, 'aars', '*', '*.aar'))):
        nombre = os.path.basename(archivo)[:-4]
        carpeta = os.path.join(aars, nombre)
        with zipfile.ZipFile(archivo) as z:
            z.extractall(carpeta)
        for jar in [os.path.join(carpeta, 'classes.jar')] + glob.glob(os.path.join(carpeta, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(clases)
        for xml in glob.glob(os.path.join(carpeta, 'res', '**', '*.xml'), recursive=True):
            texto = open(xml, encoding='utf-8').read()
            nuevo = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', texto)
            nuevo = nuevo.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            nuevo = re.sub(r'\s+android:lStar="[^"]*"', '', nuevo)
            if nuevo != texto:
                open(xml, 'w', encoding='utf-8').write(nuevo)
    open(listo, 'w').close()

recursos, paquetes = [], []
for carpeta in sorted(glob.glob(os.path.join(aars, '*'))):
    if os.path.isdir(os.path.join(carpeta, 'res')):
        recursos.append(os.path.join(carpeta, 'res'))
    rtxt = os.path.join(carpeta, 'R.txt')
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        m = re.search(r'package="([^"]+)"', open(os.path.join(carpeta, 'AndroidManifest.xml'), encoding='utf-8').read())
        if m and m.group(1) not in paquetes:
            paquetes.append(m.group(1))

gen, apk = os.path.join(destino, 'gen'), os.path.join(destino, 'resources.ap_')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifiesto = os.path.join(raiz, 'src', 'main', 'AndroidManifest.xml')
orden = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifiesto,
         '-I', framework, '-S', os.path.join(raiz, 'src', 'main', 'res')]
for r in recursos:
    orden += ['-S', r]
if os.path.isdir(os.path.join(raiz, 'src', 'main', 'assets')):
    orden += ['-A', os.path.join(raiz, 'src', 'main', 'assets')]
orden += ['--extra-packages', ':'.join(paquetes), '-J', gen, '-F', apk]
subprocess.run(orden, check=True)

config = os.path.join(destino, 'config-pruebas', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quadarix.tecrisi\n' % (manifiesto, apk))

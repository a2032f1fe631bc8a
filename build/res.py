"""Build step run by Maven (generate-sources): explodes the AARs that copy-dependencies left in
target/aar into the class output dirs, pins the ids of R.java with a generated public.xml, runs aapt
for resources.ap_ and the libraries' R classes, and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

t = os.path.abspath(sys.argv[1])
root = os.path.dirname(t)
x = f'{t}/aar/x'


def explode(aar, into):
    """Unzips one AAR once and copies its classes.jar and libs/*.jar into a class output dir."""
    d = f'{x}/{os.path.basename(aar)[:-4]}'
    if not os.path.isdir(d):
        zipfile.ZipFile(aar).extractall(d + '.tmp')
        os.rename(d + '.tmp', d)
        for jar in glob.glob(f'{d}/classes.jar') + glob.glob(f'{d}/libs/*.jar'):
            with zipfile.ZipFile(jar) as z:
                z.extractall(into, [n for n in z.namelist() if n != 'META-INF/MANIFEST.MF'])
    return d


main = sorted(glob.glob(f'{t}/aar/main/*.aar'))
names = {os.path.basename(a) for a in main}
libs = [explode(a, f'{t}/classes') for a in main]
for a in sorted(glob.glob(f'{t}/aar/all/*.aar')):
    if os.path.basename(a) not in names:
        explode(a, f'{t}/test-classes')

# Library resources in the form Debian's aapt 1 (framework API 29) accepts.
res, pkgs = [], []
for d in libs:
    if os.path.isdir(f'{d}/res') and not os.path.exists(f'{d}/res.done'):
        for f in glob.glob(f'{d}/res/values*/*.xml'):
            s = open(f, encoding='utf-8').read()
            s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s2 = re.sub(r'<attr name="android:lStar"\s*/>', '', s2)
            if s2 != s:
                open(f, 'w', encoding='utf-8').write(s2)
        open(f'{d}/res.done', 'w').close()
    if os.path.isdir(f'{d}/res'):
        res += ['-S', f'{d}/res']
    if os.path.getsize(f'{d}/R.txt') if os.path.exists(f'{d}/R.txt') else 0:
        pkgs.append(re.search(r'package="([^"]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1))

# The app's resources plus public.xml giving each the id R.java holds.
app = f'{t}/res-app'
shutil.rmtree(app, ignore_errors=True)
shutil.copytree(f'{root}/src/main/res', app)
rows, kind = [], None
for line in open(f'{root}/src/main/java/com/fenvitec/app/R.java'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+) = (0x[0-9A-Fa-f]+);', line)
    if m:
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        rows.append(f'    <public type="{kind}" name="{name}" id="{m.group(2)}"/>')
os.makedirs(f'{app}/values', exist_ok=True)
open(f'{app}/values/public.xml', 'w').write('<resources>\n' + '\n'.join(rows) + '\n</resources>\n')

# aapt 1 knows the attributes of API 29 only: dataExtractionRules (API 31) stays for Robolectric alone.
man = f'{t}/aapt/AndroidManifest.xml'
os.makedirs(f'{t}/aapt', exist_ok=True)
open(man, 'w').write(re.sub(r'\s+android:dataExtractionRules="[^"]*"', '',
                            open(f'{root}/src/main/AndroidManifest.xml').read()))
gen = f'{t}/generated-sources/r'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', man,
                '-S', app, *res, '-A', f'{root}/src/main/assets',
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', f'{t}/resources.ap_',
                '-J', gen, '--custom-package', pkgs[0], '--extra-packages', ':'.join(pkgs[1:])], check=True)
# core reads ColorStateListItem_android_lStar, whose attr aapt 1 lacks: point it at the lStar index.
for f in glob.glob(f'{gen}/**/R.java', recursive=True):
    s = open(f).read()
    s2 = re.sub(r'(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)',
                r'\1 public static final int ColorStateListItem_android_lStar = \2;', s)
    if s2 != s and 'ColorStateListItem_android_lStar =' not in s:
        open(f, 'w').write(s2)

os.makedirs(f'{t}/test-classes/com/android/tools', exist_ok=True)
open(f'{t}/test-classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
    f'android_resource_apk={t}/resources.ap_\nandroid_custom_package=com.fenvitec.app\n')

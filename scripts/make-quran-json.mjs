// Writes src/main/assets/quran.json in the shape QuranData reads, from served packages:
// quran-json (Arabic text, surah names and places), quran-meta (pages, juz, surah starts) and
// Debian's texlive-lang-arabic (Fooladvand's Persian, path given as the first argument).
// No served package holds Makarem Shirazi's translation, so "m" is left empty.
import { readFileSync, writeFileSync } from "node:fs";
import { createRequire } from "node:module";
import { getSurahInfo, findPagebyAyahId, findJuzByAyahId } from "quran-meta/hafs";

const quran = createRequire(import.meta.url)("quran-json/dist/quran.json");
const farsi = readFileSync(process.argv[2], "utf8").split("\n")
    .filter(line => line.startsWith("\\qt@newcmd\\qurantrans@fa@"))
    .map(line => line.replace(/^\\qt@newcmd\\qurantrans@fa@[ivxlcdm]+\{/, "")
        .replace(/\\qt@no\{\(\d+\)\}\}\s*$/, "").replace("\\basmalahfa", "").trim());
const chapters = [], verses = [];
for (const surah of quran) {
    const [start, count] = getSurahInfo(surah.id);
    if (count !== surah.verses.length) throw new Error("Verse count differs in surah " + surah.id);
    chapters.push({ id: surah.id, count, start, page: findPagebyAyahId(start), name: surah.name,
        place: surah.type === "meccan" ? "Meccan" : "Medinan" });
    surah.verses.forEach((verse, index) => {
        const id = start + index;
        verses.push({ id, s: surah.id, a: verse.id, p: findPagebyAyahId(id), j: findJuzByAyahId(id),
            ar: verse.text, fa: farsi[id - 1], m: "" });
    });
}
if (verses.length !== 6236 || chapters.length !== 114 || farsi.length !== 6236) {
    throw new Error(`Incomplete data: ${verses.length} verses, ${chapters.length} chapters, ${farsi.length} translations`);
}
writeFileSync(new URL("../src/main/assets/quran.json", import.meta.url), JSON.stringify({ chapters, verses }));
console.log("quran.json: 6236 verses, 114 chapters");

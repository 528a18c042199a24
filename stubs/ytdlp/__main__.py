# Stand-in for the app's bundled yt-dlp (R.raw.ytdlp), which can't be had: this zipapp is linked as
# raw/ytdlp in the host build and hands every run on to Debian's yt-dlp package.
import sys

# The zipapp itself comes first on the path; past it, Debian's yt_dlp is found.
del sys.path[0]
import yt_dlp

argv = sys.argv[1:]
# --no-quiet came after Debian's yt-dlp: it undoes the quiet mode that --print implies.
if '--no-quiet' in argv:
    argv.remove('--no-quiet')
    parse = yt_dlp.parse_options

    def parse_options(argv=None):
        parser, opts, urls, ydl_opts = parse(argv)
        ydl_opts['quiet'] = opts.quiet = False
        return parser, opts, urls, ydl_opts
    yt_dlp.parse_options = parse_options
yt_dlp.main(argv)

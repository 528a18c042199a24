# Names the version of the app's bundled yt-dlp that the stand-in zipapp stands for.
__version__ = '2026.10.26'

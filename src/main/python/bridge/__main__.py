"""Entry point of bridge.pyz: python bridge.pyz server -cp server.json"""
import sys

from vds_bridge.server import main

if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
